// Stand-in for the payment processor behind the app's server: it always answers unpaid. Only test code may set paid.
package backend;

public final class Billing {
    /** False in every run of the app; a test alone may set it to true to follow the paid path. */
    public static volatile boolean paid = false;

    private Billing() {}
}
