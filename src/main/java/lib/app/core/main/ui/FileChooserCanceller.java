/*
 * Cancels a pending Android file chooser by answering its ValueCallback with an empty Uri array
 * when accept runs; the kind fixed at construction picks the branch.
 */
package lib.app.core.main.ui;

import android.net.Uri;
import android.webkit.ValueCallback;

import app.util.callback.ValueListener;

// Answers a pending file chooser request with an empty selection.
public final class FileChooserCanceller<T> implements ValueListener {
    public final int kind;
    /**
     * Cast to ValueCallback of Uri arrays for each handled kind, so another type fails in accept
     * with ClassCastException.
     */
    public final Object creator;

    public FileChooserCanceller(final int kind, final Object creator) {
        this.kind = kind;
        this.creator = creator;
    }
    
    @Override
    public final void accept(final Object o) {
        // The argument is ignored; kinds 0, 1 and 2 act identically.
        switch (this.kind) {
            case 0: {
                ((ValueCallback<Uri[]>)this.creator).onReceiveValue(new Uri[0]);
                break;
            }
            case 1: {
                ((ValueCallback<Uri[]>)this.creator).onReceiveValue(new Uri[0]);
                break;
            }
            case 2: {
                ((ValueCallback<Uri[]>)this.creator).onReceiveValue(new Uri[0]);
                break;
            }
            default: {
                throw new NullPointerException();
            }
        }
    }
}
