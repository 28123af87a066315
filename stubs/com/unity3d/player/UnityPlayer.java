// Stand-in for Unity's player class: Unity itself is not rebuilt here. It holds only the member
// the plug-ins use, the activity Unity runs in, which the host (or the example) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
