package games.my.mrgs.internal;

/**
 * Maps each enum constant's ordinal to a 1-based case number; ordinals not listed stay 0.
 */
public abstract class RequestSwitchMaps {
    public static final int[] $SwitchMap$games$my$mrgs$internal$MRGSRestClient$POSTType = new int[MRGSRestClient.POSTType.values().length];
    public static final int[] $SwitchMap$games$my$mrgs$internal$MRGSRestClient$RequestMethod;

    static {
        // NoSuchFieldError is ignored so a constant missing from the enum at run time leaves its
        // slot at 0 instead of failing class initialisation.
        try {
            $SwitchMap$games$my$mrgs$internal$MRGSRestClient$POSTType[MRGSRestClient.POSTType.FORM.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$games$my$mrgs$internal$MRGSRestClient$POSTType[MRGSRestClient.POSTType.MULTIPART.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$games$my$mrgs$internal$MRGSRestClient$RequestMethod = new int[MRGSRestClient.RequestMethod.values().length];
        try {
            $SwitchMap$games$my$mrgs$internal$MRGSRestClient$RequestMethod[MRGSRestClient.RequestMethod.GET.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$games$my$mrgs$internal$MRGSRestClient$RequestMethod[MRGSRestClient.RequestMethod.POST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$games$my$mrgs$internal$MRGSRestClient$RequestMethod[MRGSRestClient.RequestMethod.DELETE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
