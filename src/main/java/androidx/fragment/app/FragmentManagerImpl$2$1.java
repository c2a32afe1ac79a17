/*
 * Runnable that, when the fragment captured by the enclosing instance returns non-null from r(),
 * passes null to its b(), then hands that fragment, its P() value and zeros to the manager's a().
 */
package androidx.fragment.app;

import android.view.View;

class FragmentManagerImpl$2$1 implements Runnable {
    final FragmentManagerImpl$2 this$1;

    FragmentManagerImpl$2$1(FragmentManagerImpl$2 o) {
        this.this$1 = o;
    }

    @Override
    public void run() {
        if (this.this$1.val$c.r() != null) {
            this.this$1.val$c.b((View) null);
            FragmentManagerImpl fragmentManagerImpl = this.this$1.this$0;
            Fragment fragment = this.this$1.val$c;
            fragmentManagerImpl.a(fragment, fragment.P(), 0, 0, false);
        }
    }
}
