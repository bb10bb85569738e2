/*
 * Stores and reads the app's language code under the key "language" in the default
 * SharedPreferences, so both helpers work on that one value.
 */
package cyvodor.webschool.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    public static  String getlanguage(Context context){
        String languagecode=null;
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPreferences != null){
            // Gives "en" when no code is stored. The method returns null only if no preferences
            // object was obtained.
            languagecode=sharedPreferences.getString("language","en");
        }
       return languagecode;
    }
    public static boolean setLanguage(Context context,String code){
        boolean isSucess=false;
        SharedPreferences sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
        if(sharedPreferences !=null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("language",code);
            // commit writes synchronously and returns whether the write succeeded. The method also
            // returns false when no preferences were obtained.
            isSucess=editor.commit();
        }
        return isSucess;
    }
    /**
     * The private constructor keeps this static-only class from being instantiated.
     */
    private PreferenceUtils(){

    }
}
