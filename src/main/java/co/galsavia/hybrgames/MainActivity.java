/*
 * Forwards straight to GameActivity, naming the game "sample" in its "game" extra, and shows
 * nothing itself.
 */
package co.galsavia.hybrgames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's start: opens the game bundled under assets/games in GameActivity.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, GameActivity.class).putExtra("game", "sample"));
        // Finishing right away keeps this empty screen off the back stack, so Back from the game
        // does not return to it.
        finish();
    }
}
