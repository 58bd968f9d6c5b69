/*
 * Shows a RecyclerView of search filters that reads from and writes into one shared FilterOptions.
 * Positions 0 to 2 are fixed rows for the date and time range, distance and dumpster size, and a
 * section title and checkbox rows follow them. getItemViewType maps each position to a companion
 * constant, and onCreateViewHolder inflates the holder for that constant. onBindViewHolder fills
 * the holder from options and attaches listeners that write user edits back into options. The
 * isOnBind flag stays set while checkboxes are bound, so that programmatic isChecked changes are
 * not saved.
 */
package com.galnetix.fmd.adapter.dumpee

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.TextView
import com.borax12.materialdaterangepicker.date.DatePickerDialog
import com.borax12.materialdaterangepicker.time.RadialPickerLayout
import com.borax12.materialdaterangepicker.time.TimePickerDialog
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.inflate
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.FilterOptions
import java.text.DateFormatSymbols
import java.util.Calendar

class SearchFilterAdapter(private val mContext: Context, private val options: FilterOptions): RecyclerView.Adapter<SearchFilterAdapter.ViewHolder>() {
	/**
	 * Holds a single title, which onBindViewHolder picks by section index.
	 */
	private val sectionTitle: List<String> by lazy {
		listOf(mContext.getString(R.string.waste_types))
	}

	/**
	 * This is the position that getItemViewType and onBindViewHolder treat as the waste type
	 * title; waste type checkboxes start right after it.
	 */
	private val wasteTypeSectionIndex: Int by lazy(SearchFilterAdapterWasteTypeSectionIndexInitializerClosure)
	/**
	 * With three waste types this is 7. Rows between the two section indexes are waste types, and
	 * rows past this one read options.additional.
	 */
	private val additionalSectionIndex: Int by lazy { options.wasteType.size + 4 }

	/**
	 * This is true only inside CheckItemViewHolder binding, so check listeners can tell
	 * programmatic changes from user taps.
	 */
	private var isOnBind = false

	/**
	 * The count is one title, one row per waste type and the three fixed rows. With three waste
	 * types that makes 7 items, positions 0 to 6.
	 */
	override fun getItemCount(): Int {
		return sectionTitle.size + options.wasteType.size + 3
	}

	/**
	 * The fixed positions are checked first, so a section index equal to 0, 1 or 2 would never be
	 * reported as a title.
	 */
	override fun getItemViewType(position: Int): Int {
		return when {
			position == 0 -> DATE_AVAILABLE
			position == 1 -> DISTANCE
			position == 2 -> DUMPSTER_SIZE
			(position == wasteTypeSectionIndex || position == additionalSectionIndex) -> SECTION_TITLE
			else -> CHECK_ITEM
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val holder: ViewHolder = when (viewType) {
			DATE_AVAILABLE -> AvailableDateViewHolder(parent.inflate(R.layout.cell_search_filter_available_date, false))
			// Both seekbar rows share one layout, and onBindViewHolder tells them apart by
			// position.
			DISTANCE, DUMPSTER_SIZE -> SeekbarViewHolder(parent.inflate(R.layout.cell_search_seekbar, false))
			SECTION_TITLE -> SectionTitleViewHolder(parent.inflate(R.layout.cell_search_filter_section_title, false))
			else -> CheckItemViewHolder(parent.inflate(R.layout.cell_search_filter_checkbox_item, false))
		}

		return holder
	}

	/**
	 * The !! throws on null. Only exactly 1f gives "mile", and 0f, 0.5f or 2f give "miles".
	 */
	fun milesOrMile(data: Float?): String {
		return if(data!! == 1f) "mile" else "miles"
	}

	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		when(holder) {
			is AvailableDateViewHolder -> {
				val date = options.date
				// This defaults to the current moment when options.date or its from value is null.
				val from = Calendar.getInstance()
				if (date?.from != null) {
					from.time = date.fromDate()
				}
				var syear = from.get(Calendar.YEAR)
				var smonth = from.get(Calendar.MONTH)
				var sday = from.get(Calendar.DAY_OF_MONTH)

				val to = Calendar.getInstance()
				if (date?.to != null) {
					to.time = date.toDate()
				} else {
					// With no stored end, the end is ten days after now, and Calendar rolls over
					// into the next month or year as needed.
					to.add(Calendar.DAY_OF_YEAR, 10)
				}

				var eyear = to.get(Calendar.YEAR)
				var emonth = to.get(Calendar.MONTH)
				var eday = to.get(Calendar.DAY_OF_MONTH)
				// Calendar.MONTH is zero-based, which matches the shortMonths array. Day 5 prints
				// as 05 and the year is padded to four digits.
				holder.btnDateFrom.text = String.format("%s %02d, %04d", DateFormatSymbols().shortMonths[smonth], sday, syear)
				holder.btnDateTo.text = String.format("%s %02d, %04d", DateFormatSymbols().shortMonths[emonth], eday, eyear)

				// The lambda parameters shadow the outer date variables. AvailableModel stores the
				// formatted display strings, not Calendar values.
				val datePickerDialog = DatePickerDialog.newInstance({ dialog, syear, smonth, sday, eyear, emonth, eday ->
					val start = String.format("%s %02d, %04d", DateFormatSymbols().shortMonths[smonth], sday, syear)
					val end = String.format("%s %02d, %04d", DateFormatSymbols().shortMonths[emonth], eday, eyear)
					holder.btnDateFrom.text = start
					holder.btnDateTo.text = end

					val availableModel = AvailableModel(start, end)
					options.date = availableModel

				}, syear, smonth, sday, eyear, emonth, eday)
				// Both buttons share one dialog instance. The context is cast with as?, so a
				// non-Activity context passes a null fragmentManager.
				val listener = View.OnClickListener {
					datePickerDialog.show((mContext as? Activity)?.fragmentManager, "DatePickerDialog")
				}

				holder.btnDateFrom.setOnClickListener(listener)
				holder.btnDateTo.setOnClickListener(listener)

				// Formats an hour and minute pair for the time buttons
				val formatTime = SearchFilterAdapterOnBindViewHolderClosure

				// With no stored time, the range defaults to 9:00 through 17:00.
				var shour = options.time?.fromHour() ?: 9
				var sminute = options.time?.fromMinute() ?: 0
				var ehour = options.time?.toHour() ?: 17
				var eminute = options.time?.toMinute() ?: 0

				holder.btnTimeFrom.text = formatTime(shour, sminute)
				holder.btnTimeTo.text = formatTime(ehour, eminute)

				val timePickerDialog = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
					override fun onTimeSet(view: RadialPickerLayout?, hourOfDay: Int, minute: Int, hourOfDayEnd: Int, minuteEnd: Int) {
						val start = formatTime(hourOfDay, minute)
						val end = formatTime(hourOfDayEnd, minuteEnd)

						holder.btnTimeFrom.text = start
						holder.btnTimeTo.text = end

						val timeModel = AvailableModel(start, end)
						options.time = timeModel
					}
				}, shour, sminute, false, ehour, eminute)
				val timeListener = View.OnClickListener {
					timePickerDialog.show((mContext as? Activity)?.fragmentManager, "TimePickerDialog")
				}
				holder.btnTimeFrom.setOnClickListener(timeListener)
				holder.btnTimeTo.setOnClickListener(timeListener)
			}
			is SeekbarViewHolder -> {
				when {
					position == 1 -> {
						holder.txtTitle.setText(R.string.distance)
						holder.seekbar.progress = options.distance.toInt()
						holder.seekbar.max = 100
						holder.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
							// The label updates live while dragging, but options.distance is
							// written only when the touch stops.
							override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
								holder.txtValue.text = "$progress ${milesOrMile(progress.toFloat())}"
							}

							override fun onStartTrackingTouch(seekBar: SeekBar?) {}

							override fun onStopTrackingTouch(seekBar: SeekBar?) {
								options.distance = seekBar!!.progress.toFloat()
							}
						})
						// The initial label prints the float, so 25f shows as "25.0 miles", while
						// dragging shows "25 miles".
						holder.txtValue.text = "${options.distance} ${milesOrMile(options.distance)}"
					}
					position == 2 -> {
						holder.txtTitle.setText(R.string.square_yards_of_waste)
						// The seekbar moves in half square yard steps
						holder.seekbar.progress = (options.dumpsterSize * 2).toInt()
						// A max of 12 spans 0 to 6 square yards. For example, dumpsterSize 2.5
						// gives progress 5, and progress 7 shows 3.5.
						holder.seekbar.max = 12
						holder.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
							override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
								holder.txtValue.text = (progress / 2f).toString()
							}
							override fun onStartTrackingTouch(seekBar: SeekBar?) {}
							override fun onStopTrackingTouch(seekBar: SeekBar?) {
								options.dumpsterSize = seekBar!!.progress / 2f
							}
						})

						holder.txtValue.text = "${options.dumpsterSize}"
					}
				}
			}
			is SectionTitleViewHolder -> {
				// The title text is chosen by position, because both section rows share one view
				// type.
				when(position) {
					wasteTypeSectionIndex -> holder.txtTitle.text = sectionTitle[0]
					additionalSectionIndex -> holder.txtTitle.text = sectionTitle[1]
				}
			}
			is CheckItemViewHolder -> {
				// The new listener is set only after isChecked, so a recycled holder's old
				// listener fires first with its old key. This flag keeps that listener from
				// writing.
				isOnBind = true
				if (wasteTypeSectionIndex + 1 <= position && additionalSectionIndex - 1 >= position) {
					// If wasteTypeSectionIndex were 3, position 4 would give index 0, the first
					// key in map order.
					val index = position - wasteTypeSectionIndex - 1
					val key = options.wasteType.keys.toList()[index]
					holder.checkItem.text = key
					// A key with no stored value shows as checked.
					holder.checkItem.isChecked = options.wasteType[key] ?: true
					holder.checkItem.setOnCheckedChangeListener { _, isChecked ->
						if (!isOnBind) {
							options.wasteType[key] = isChecked
						}
					}
				} else if (position > additionalSectionIndex) {
					// This is the same mapping counted from additionalSectionIndex, so the row
					// right after it reads the first additional key.
					val index = position - additionalSectionIndex - 1
					val key = options.additional.keys.toList()[index]
					holder.checkItem.text = key
					holder.checkItem.isChecked = options.additional[key] ?: true
					holder.checkItem.setOnCheckedChangeListener { _, isChecked ->
						if (!isOnBind) {
							options.additional[key] = isChecked
						}
					}
				}

				// Clearing the flag lets later user taps on these checkboxes write into options.
				isOnBind = false
			}
		}
	}

	/**
	 * This common base lets the adapter accept all four holder kinds in onBindViewHolder.
	 */
	open class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
	class SectionTitleViewHolder(v: View): ViewHolder(v) {
		/**
		 * The layout root itself must be a TextView, or the cast throws ClassCastException.
		 */
		var txtTitle = v as TextView
	}

	class CheckItemViewHolder(v: View): ViewHolder(v) {
		/**
		 * The layout root must be a CheckBox, for the same reason.
		 */
		var checkItem = v as CheckBox
	}

	class AvailableDateViewHolder(v: View): ViewHolder(v) {
		var btnDateFrom: TextView = v.findViewById(R.id.buttonDateFrom)
		var btnDateTo: TextView = v.findViewById(R.id.buttonDateTo)

		var btnTimeFrom: TextView = v.findViewById(R.id.buttonTimeFrom)
		var btnTimeTo: TextView = v.findViewById(R.id.buttonTimeTo)
	}

	class SeekbarViewHolder(v: View): ViewHolder(v) {
		var txtTitle: TextView = v.findViewById(R.id.txtTitle)
		var txtValue: TextView = v.findViewById(R.id.txtValue)
		var seekbar: SeekBar = v.findViewById(R.id.seekbar)
	}

	companion object {
		/**
		 * The values must be distinct, because RecyclerView reuses holders only within the same
		 * view type.
		 */
		private const val DATE_AVAILABLE = 1
		private const val DISTANCE = 2
		private const val DUMPSTER_SIZE = 3
		private const val SECTION_TITLE = 4
		private const val CHECK_ITEM = 5
	}
}
