/*
 * Stand-in for the hybrid runtime's launcher activity (the runtime is a host program that no
 * registry serves). It only starts the runtime activity and finishes, as the real launcher hands
 * over to it.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, PandoraEntryActivity.class));
        finish();
    }
}
