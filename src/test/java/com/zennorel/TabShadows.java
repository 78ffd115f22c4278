package com.zennorel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Shadows that let the real tab framework run, so that TabHost starts its tab activities as on a
 * device. Listed in robolectric.properties.
 */
public class TabShadows {

    /**
     * An activity's parent is the real one when Robolectric has set none; showDialog is the real
     * one, which prepares a managed dialog each time it shows it; and a tab's finish is the real
     * one, which finishes its parent.
     */
    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(RealActivity.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void finish() {
            if (ReflectionHelpers.getField(realActivity, "mParent") == null)
                super.finish();
            else
                reflector(RealActivity.class, realActivity).finish();
        }
    }

    @ForType(Activity.class)
    interface RealActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void finish();
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** The real check needs a system context that Robolectric lacks. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SandboxAuthority {
        @Implementation
        public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
