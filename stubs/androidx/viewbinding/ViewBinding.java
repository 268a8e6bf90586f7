/*
 * Stand-in for androidx.viewbinding:viewbinding, which the registry here does not serve; the PDF
 * viewer library's generated bindings implement it.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
    @NonNull
    View getRoot();
}
