// Stand-in for the Unity engine's player activity: the engine is not part of this project; this lets the game's activity run.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's activity creates a player view in onCreate; this one adds nothing to Activity.
 */
public class UnityPlayerActivity extends Activity {
}
