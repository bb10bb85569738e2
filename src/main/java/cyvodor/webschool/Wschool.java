package cyvodor.webschool;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The application: holds the stored session and the state that the screens share.
 */
public class Wschool extends Application {

    public static SharedPreferences sharedPreferences;
    public static SharedPreferences.Editor editor;
    // The school server, from the base_url setting.
    public static String base_URL = "";
    // Set from the server's current version answer; 2 means the server is under maintenance.
    public static int accountStatus = -1;
    public static JSONObject paymentDetails = new JSONObject();
    public static String split_info = "";
    public static String currencySymbol = "₹";
    public static String currencyString = "INR";
    public static ArrayList<String> year = new ArrayList<>();
    /**
     * Loaded once and shared by the Montserrat text views.
     */
    public static Typeface regularFont, mediumFont, semiBoldFont;
    public static boolean from_main = false;
    public static boolean employee_log = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static fields are set here, so they are usable only after the Application has been
        // created.
        sharedPreferences = getSharedPreferences("Wschool", Context.MODE_PRIVATE);
        // One editor is shared app-wide; edits made through it are stored only when a caller
        // applies or commits it.
        editor = sharedPreferences.edit();
        base_URL = getString(R.string.base_url);
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Regular.ttf");
        mediumFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Medium.ttf");
        semiBoldFont = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-SemiBold.ttf");
    }

    /**
     * Clears the stored session and the shared state; the caller writes the logged-out keys after it.
     */
    public static void clearAll() {
        // This only stages the removal; nothing leaves storage until a caller commits or applies
        // this editor.
        editor.clear();
        paymentDetails = new JSONObject();
        split_info = "";
        // Cleared in place rather than replaced, so anyone holding this list sees it empty.
        year.clear();
        from_main = false;
        employee_log = false;
    }
}
