/*
 * Barcode scanner activity that adds nothing to the library's CaptureActivity; onCreate only
 * delegates.
 */
package cz.belterex.wakscan;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
