// Stand-in for the game center SDK: it logs whether the game center is shown or hidden.
package com.dj37;

import android.content.Context;
import android.util.Log;

public class Danji37 {

    private static final Danji37 instance = new Danji37();

    public static Danji37 getInstance() {
        return instance;
    }

    public void showGameCenter(Context context) {
        Log.i("Danji37", "game center shown");
    }

    public void hideGameCenter(Context context) {
        Log.i("Danji37", "game center hidden");
    }
}
