/*
 * Stand-in for androidx.fragment's FragmentActivity: a plain Activity (the code uses no fragment
 * support), base of LayoutActivity and AppCompatActivity.
 */
package androidx.fragment.app;

import android.app.Activity;

/**
 * A plain Activity here; androidx's FragmentActivity extends ComponentActivity.
 */
public class FragmentActivity extends Activity {
}
