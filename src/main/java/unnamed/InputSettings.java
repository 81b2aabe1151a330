package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The gallery's flag and input type, kept in private preferences so that a popup's app button
 * can reopen the gallery as FirstScreen last opened it.
 */
public class InputSettings
{
	private SharedPreferences prefs;
	private static InputSettings inputSettingsInstance;
	private String flagKey = "flag";
	private String inputTypeKey = "inputType";
	private String prefsName = "inputsettings";

	public InputSettings(Context context)
	{
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	public static InputSettings getInstance(Context context)
	{
		if (inputSettingsInstance == null)
		{
			inputSettingsInstance = new InputSettings(context.getApplicationContext());
		}
		return inputSettingsInstance;
	}

	public void setFlag(String flag)
	{
		prefs.edit().putString(flagKey, flag).commit();
	}

	public String getFlag()
	{
		return prefs.getString(flagKey, "single");
	}

	public void setInputType(String inputType)
	{
		prefs.edit().putString(inputTypeKey, inputType).commit();
	}

	public String getInputType()
	{
		return prefs.getString(inputTypeKey, "video");
	}
}
