/*
 * Builds the full request and page URLs the app uses by joining a host base with a fixed relative
 * path. Each getter reads the static isDevelop flag when it is called. If the flag is set it picks
 * the development base, and otherwise either the server base or the lab base. It then formats base
 * and path together with no separator between them. The bases are fixed once when the class is
 * initialised, while isDevelop can change at any time and affects the next getter call. Nothing is
 * cached, so a URL obtained before a switch keeps its old host.
 */
package com.galdador.wjs2018;

public class ApiManager {

    // When set, every URL points at the development host instead of the production/lab hosts.
    static boolean isDevelop = false;

    /**
     * Ends in a slash because every path below is appended directly, with no separator inserted.
     */
    static final String DevelopURL = "https://shadow.runapp.example/";
    // The wjs2018.server property points both hosts at another server (the stand-in, on this machine).
    static final String ServerURL = System.getProperty("wjs2018.server", "https://www.runapp.example/");
    /**
     * Read, like ServerURL, only once when the class is initialised. The property must therefore
     * be set before ApiManager is first used, and later changes are ignored. Any override must end
     * in a slash, since paths are appended directly.
     */
    static final String LabURL = System.getProperty("wjs2018.server", "https://lab.runapp.example/");

    /**
     * Relative paths with no leading slash. The runAppAPI and v2 paths are joined onto the server
     * base and the runapp_admin paths onto the lab base, unless isDevelop selects the development
     * base.
     */
    static final String PKNOApi = "runAppAPI/api/ProductID";
    static final String RunnersApi = "runAppAPI/api/Runners";
    static final String FBFriendsApi = "runAppAPI/api/FBFriends";
    static final String ProductImagesApi = "runAppAPI/api/ProductImages";
    static final String VerifyTokenApi = "runAppAPI/api/Account/ValidateUserToken";
    /**
     * Holds the same path as GetAttentionRunnersApi. As a result AddNotifyTokenURL,
     * AddAttensionRunnersURL and GetAttensionRunnersURL all return one identical URL.
     */
    static final String AddNotifyTokenApi = "runAppAPI/api/AttentionRunners";
    static final String GetAttentionRunnersApi = "runAppAPI/api/AttentionRunners";
    static final String LoginApi = "runAppAPI/api/Account/ValidateUserPsd";
    static final String FBLoginApi = "runAppAPI/api/Account/ValidateFBAccount";
    static final String FBUpdateIDApi = "runAppAPI/api/Account/UpdateId_number";
    static final String GetWeatherApi = "runAppAPI/api/Weathers";
    static final String GetAQIApi = "runAppAPI/api/AQXes";
    static final String FinishPicApi = "runAppAPI/api/FinishPic";
    static final String EventSingleApi = "runapp_admin/services/2016WanJinShi/EVENTSINGLE_.aspx";
    static final String RunPhotoAllApi = "runapp_admin/services/2016WanJinShi/RUNNERPHOTOALL_.aspx";
    static final String NewsListLink = "runapp_admin/Services/2016WanJinShi/NewsList_.aspx";
    static final String RunnerLink = "v2/Account/WJSResult";
    static final String MyWJSLink = "v2/Account/WJS";
    static final String RegisterLink = "v2/Account/ValidateEmail";
    static final String ForgotPasswordLink = "v2/Account/ForgotPassword";
    static final String WJSShareLink = "v2/Products/ProductIndex";
    static final String TrafficLink = "runAppAPI/Traffic";

    /**
     * Example: with isDevelop false and no wjs2018.server property, this returns the production
     * base followed directly by runAppAPI/api/FBFriends. With isDevelop true, the same path
     * follows the development base instead.
     */
    public static String FBFriendsURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, FBFriendsApi);
    }

    public static String GetPKNoURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, PKNOApi);
    }

    /**
     * Returns exactly what GetRunnerURL returns, since both use RunnersApi and the same choice of
     * base.
     */
    public static String IsRunnerURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, RunnersApi);
    }

    public static String GetRunnerURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, RunnersApi);
    }

    public static String GetAttensionRunnersURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, GetAttentionRunnersApi);
    }

    public static String GetProductImagesURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, ProductImagesApi);
    }

    public static String VerifyTokenURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, VerifyTokenApi);
    }

    public static String AddNotifyTokenURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, AddNotifyTokenApi);
    }

    public static String AddAttensionRunnersURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, AddNotifyTokenApi);
    }

    public static String LoginURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, LoginApi);
    }

    public static String FBLoginURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, FBLoginApi);
    }

    public static String FBUpdateIdURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, FBUpdateIDApi);
    }

    public static String GetWeatherURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, GetWeatherApi);
    }

    public static String GetAQIURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, GetAQIApi);
    }

    public static String FinishPicURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, FinishPicApi);
    }

    /**
     * Unlike the runAppAPI getters, this falls back to LabURL, as do the next two getters. With
     * isDevelop false these three admin pages go to the lab host. When the property is set they
     * share the server's host instead.
     */
    public static String GetEventSingleURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:LabURL;

        return String.format("%s%s", currentURL, EventSingleApi);
    }

    public static String GetRunPhotoAllURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:LabURL;

        return String.format("%s%s", currentURL, RunPhotoAllApi);
    }

    public static String GetNewsListURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:LabURL;

        return String.format("%s%s", currentURL, NewsListLink);
    }

    /**
     * The v2 paths resolve against the server base, never the lab base, the same choice the
     * runAppAPI getters make.
     */
    public static String GetRunnerLinkURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, RunnerLink);
    }

    public static String GetMyWJSURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, MyWJSLink);
    }

    public static String GetRegisterURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, RegisterLink);
    }

    public static String GetForgotPasswordURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, ForgotPasswordLink);
    }

    public static String GetWJSShareURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, WJSShareLink);
    }

    /**
     * TrafficLink sits under runAppAPI but lacks the api segment the other runAppAPI paths carry.
     * It still uses the server base.
     */
    public static String GetTrafficURL() {
        String currentURL;
        currentURL = isDevelop ? DevelopURL:ServerURL;

        return String.format("%s%s", currentURL, TrafficLink);
    }
}
