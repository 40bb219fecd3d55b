package com.calvabex.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class MFFragment extends Fragment {
}
