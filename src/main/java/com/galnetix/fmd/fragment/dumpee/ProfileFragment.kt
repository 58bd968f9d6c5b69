/*
 * Lets the signed-in user view and edit their profile. The photo, first name, last name and
 * password can be changed, while the email is shown as text and the phone number is shown but
 * disabled. onViewCreated fills the fields from AppManager's current user and wires up the photo
 * and save buttons. Tapping the photo opens a picker limited to one image, and its result returns
 * through onActivityResult, which keeps the image in selectedImage and previews it. Saving sends
 * the photo (if one was picked), the names and, after validation, the password to FDatabaseManager
 * as separate calls, and each reports back through its own callback.
 */
package com.galnetix.fmd.fragment.dumpee

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global

import de.hdodenhof.circleimageview.CircleImageView

class ProfileFragment : BaseFragment() {
    /**
     * Image picked but not yet sent; nothing here clears it, so each later save passes it to
     * updateUserPhoto again and the picker reopens with it as origin.
     */
    private var selectedImage: Image? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    /**
     * Each time the fragment resumes, the hosting BaseActivity is asked to update its toolbar with
     * showBackButton(false) and the my_profile title.
     */
    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(false, getString(R.string.my_profile))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showUserInfo()
        requireView().findViewById<CircleImageView>(R.id.imageViewUserPhoto).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                openImagePicker()
            }
        })
        // The phone number is display only, and updateUserInfo never sends it.
        requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).isEnabled = false
        requireView().findViewById<Button>(R.id.btnSave).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                updateUserInfo()
            }
        })
    }
    private fun showUserInfo(){
        // With no current user the fields keep their layout defaults; the !! throws if AppManager
        // has no instance.
        val user = AppManager.getInstance()!!.currentUser ?: return
        Global.showPicture(mContext!!, requireView().findViewById<CircleImageView>(R.id.imageViewUserPhoto), user.profilePhoto)
        requireView().findViewById<TextView>(R.id.txtEmail).setText(user.email)
        requireView().findViewById<TextInputEditText>(R.id.edtFirstName).setText(user.firstName)
        requireView().findViewById<TextInputEditText>(R.id.edtLastName).setText(user.lastName)
        requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).setText(user.phoneNumber)
    }
    private fun openImagePicker(){
        ImagePicker.create(this)
            .toolbarArrowColor(Color.BLACK)
            .limit(1)
            .showCamera(true)
            .also { imagePicker ->
                if (selectedImage != null) {
                    // Passes the previously picked image as origin, so the picker opens with it
                    // already chosen.
                    imagePicker.origin(ArrayList(listOf(selectedImage)))
                }
            }
            .enableLog(true)
            .toolbarArrowColor(Color.WHITE)
            .theme(R.style.ImagePickerTheme)
            .start()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only image picker results are handled here, and every result, handled or not, is still
        // passed to super afterwards.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            // With limit(1) at most one image comes back; an empty result sets selectedImage to
            // null, so the preview gets a null path and the next save skips the photo upload.
            selectedImage = images.firstOrNull()
            Global.showPicture(mContext!!, requireView().findViewById<CircleImageView>(R.id.imageViewUserPhoto), selectedImage?.path)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    private fun updateUserInfo(){
        if (selectedImage != null) {
            // The progress HUD covers only the photo upload and is dismissed in its callback
            // whatever the outcome.
            val hud = showProgressHUD(mContext)
            FDatabaseManager.getInstance()!!.updateUserPhoto(selectedImage!!.path) { status: Boolean, errorMsg: String? ->
                hud.dismiss()
                if (!status) {
                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(mContext, R.string.profile_success, Toast.LENGTH_LONG).show()
                }
            }
        }
        // Called whether or not a photo was picked, and its callback shows a toast only on
        // success, so a save with a new photo can show profile_success from both callbacks.
        FDatabaseManager.getInstance()!!.updateUserName(requireView().findViewById<TextInputEditText>(R.id.edtFirstName).text.toString(), requireView().findViewById<TextInputEditText>(R.id.edtLastName).text.toString()) { status: Boolean, errorMsg: String? ->
            if (status) Toast.makeText(mContext, R.string.profile_success, Toast.LENGTH_LONG).show()
        }
        // The password step comes last, and if it stops on validation the photo and name calls
        // already made are not affected.
        updatePassword()
    }
    private fun updatePassword(){
        val password = requireView().findViewById<TextInputEditText>(R.id.edtPassword).text.toString()
        val confirmPassword = requireView().findViewById<TextInputEditText>(R.id.edtConfirmPassword).text.toString()
        // Both fields empty means no password change; if only the confirm field is filled, the
        // empty password (length 0) fails the length check below.
        if (password.isEmpty() && confirmPassword.isEmpty()) return
        // Example: "abc12" has 5 characters, so the password field shows the length error and no
        // request is sent.
        if (password.length < 6) {
            requireView().findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.inputPassword).error = getString(R.string.must_be_least_of_6_characters)
            return
        }
        // The match is exact and case-sensitive, so "Secret1" against "secret1" clears the
        // password error and shows the mismatch on the confirm field instead.
        if (!password.equals(confirmPassword)) {
            requireView().findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.inputPassword).error = null
            requireView().findViewById<TextInputLayout>(R.id.inputConfirmPassword).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.inputConfirmPassword).error = getString(R.string.incorrect_password)
            return
        }
        // Both errors are cleared before the request so that messages from an earlier failed
        // attempt don't linger.
        requireView().findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.inputPassword).error = null
        requireView().findViewById<TextInputLayout>(R.id.inputConfirmPassword).isErrorEnabled = false
        requireView().findViewById<TextInputLayout>(R.id.inputConfirmPassword).error = null
        // Success and failure each give a toast.
        FDatabaseManager.getInstance()!!.updatePassword(password) { status: Boolean, errorMsg: String? ->
            if (status) Toast.makeText(mContext, R.string.change_password_success, Toast.LENGTH_LONG).show()
            else Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * newInstance attaches an empty arguments bundle, and onCreate reads nothing from it.
         */
        @JvmStatic
        fun newInstance() =
            ProfileFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
