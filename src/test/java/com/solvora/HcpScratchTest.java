package com.solvora;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import com.solvora.ui.ProfileScreen;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HcpScratchTest {
    @Test
    public void probe() throws Exception {
        String me = TestSupport.newNumber();
        TestSupport.loginAs(me, "Sue");
        ProfileScreen p = Robolectric.buildActivity(ProfileScreen.class, new Intent(RuntimeEnvironment.getApplication(), ProfileScreen.class)
                .putExtra("user-number", me)).setup().get();
        Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        System.out.println("PROBE added=" + f.isAdded() + " hidden=" + f.isHidden() + " view=" + f.getView() + " token=" + (f.getView()==null?null:f.getView().getWindowToken()) + " vis=" + (f.getView()==null?-1:f.getView().getVisibility()) + " isVisible=" + f.isVisible() + " decorToken=" + p.getWindow().getDecorView().getWindowToken());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PROBE2 isVisible=" + f.isVisible() + " token=" + f.getView().getWindowToken() + " parent=" + f.getView().getParent());
    }
}
