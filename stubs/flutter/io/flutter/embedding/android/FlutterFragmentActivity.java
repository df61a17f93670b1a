// Stand-in for the Flutter embedding's FlutterFragmentActivity: it holds the fragment tagged
// "flutter_fragment", whose view hosts the platform views, and hands permission results to the
// plugins' activity binding.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class FlutterFragmentActivity extends FragmentActivity {
    public static final String TAG_FLUTTER_FRAGMENT = "flutter_fragment";
    private static final int FRAGMENT_CONTAINER_ID = 0x00f1f1f1;
    private final ActivityPluginBinding pluginBinding = new ActivityPluginBinding(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(FRAGMENT_CONTAINER_ID);
        setContentView(container);
        if (getSupportFragmentManager().findFragmentByTag(TAG_FLUTTER_FRAGMENT) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(FRAGMENT_CONTAINER_ID, new FlutterFragment(), TAG_FLUTTER_FRAGMENT)
                    .commitNow();
        }
    }

    /**
     * The embedding's FlutterFragmentActivity has no such getter; there, plugins receive their
     * activity binding through the engine.
     */
    public ActivityPluginBinding getPluginBinding() {
        return pluginBinding;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pluginBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** The Flutter surface: platform views are added to its view. */
    public static class FlutterFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // This returns an empty FrameLayout with no engine or rendering surface behind it,
            // unlike the embedding's FlutterFragment, which hosts a FlutterView.
            return new FrameLayout(inflater.getContext());
        }
    }
}
