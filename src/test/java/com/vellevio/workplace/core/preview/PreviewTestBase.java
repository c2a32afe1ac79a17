package com.vellevio.workplace.core.preview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.vellevio.workplace.core.R;
import com.vellevio.workplace.core.browsing.TransferTestBase;
import com.vellevio.workplace.core.preview.widget.DocumentPage;
import com.vellevio.workplace.core.preview.widget.PreviewLazyAdapter;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The preview screen, reached by a tap in the browsing list; PreviewService binds and answers. */
public abstract class PreviewTestBase extends TransferTestBase {

    /** Robolectric binds only to a binder set beforehand, and records the binding as a started service. */
    @Before
    public void bindPreviewService() {
        PreviewService service = deliver(PreviewService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PreviewService.class), service.onBind(null));
    }

    /** Taps the named file in the browsing list and follows it into the preview screen. */
    protected PreviewActivity preview(Activity browsing, String name) throws Exception {
        open(browsing, name);
        return (PreviewActivity) follow(browsing);
    }

    /** The page the document view shows at this position (a placeholder until it is loaded). */
    protected static DocumentPage page(Activity preview, int position) {
        PreviewLazyAdapter adapter = ReflectionHelpers.getField(preview.findViewById(R.id.document_view), "adapter");
        return adapter.getPage(position);
    }

    /** Lets the main looper run, animations and frames included, until the condition holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
