// Part of a small working replacement for the com.imagepicker library (not served by any registry): the activity forwards its results here.
package com.imagepicker;

import android.content.Intent;

public interface LifeCycleCallBackManager {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
