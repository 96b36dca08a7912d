package games.my.mrgs.internal;

/**
 * Lookup tables from enum ordinal to a fixed case number: FORM is 1 and MULTIPART is 2 for
 * POSTType; GET is 1, POST is 2 and DELETE is 3 for RequestMethod. Every other constant stays at
 * 0.
 */
public abstract class RequestSwitchMaps {
    public static final int[] POST_TYPE_CASES = new int[MRGSRestClient.POSTType.values().length];
    public static final int[] REQUEST_METHOD_CASES;

    static {
        // Each entry has its own try, so a constant that is absent at run time leaves only its own
        // slot at 0 while the others are still filled.
        try {
            POST_TYPE_CASES[MRGSRestClient.POSTType.FORM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            POST_TYPE_CASES[MRGSRestClient.POSTType.MULTIPART.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        REQUEST_METHOD_CASES = new int[MRGSRestClient.RequestMethod.values().length];
        try {
            REQUEST_METHOD_CASES[MRGSRestClient.RequestMethod.GET.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_METHOD_CASES[MRGSRestClient.RequestMethod.POST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REQUEST_METHOD_CASES[MRGSRestClient.RequestMethod.DELETE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
