/*
 * Dialog button listener that opens the system location settings from the given fragment; if that
 * start fails, for example because no activity handles the intent, the failure is only logged.
 */
package com.lanvidor.radarlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

class OpenLocationSettings implements DialogInterface.OnClickListener
{
    private UI fragment;

    OpenLocationSettings(UI fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        try
        {
            fragment.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
        catch (Exception e)
        {
            Log.e("Radar", "exception", e);
        }
    }
}
