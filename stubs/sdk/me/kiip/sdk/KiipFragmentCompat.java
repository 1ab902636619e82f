// Stand-in for the Kiip rewards SDK, which Maven Central does not serve: the headless fragment
// that would show full-screen rewards; the stand-in has none to show.
package me.kiip.sdk;

import androidx.fragment.app.Fragment;

public class KiipFragmentCompat extends Fragment {
}
