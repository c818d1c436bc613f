/*
 * Gathers static wrappers that either build one object or forward one call to a Material view,
 * plus several empty methods; none share state or need a call order, and @JvmStatic lets Java
 * callers use them as plain static methods.
 */
package kotlin.io.path

import android.content.res.loader.ResourcesLoader
import android.view.ViewStructure
import android.view.autofill.AutofillId

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout

import dalvik.system.DelegateLastClassLoader

import java.nio.file.FileSystemException
import java.util.Comparator
import java.util.PriorityQueue

object `LinkFollowing$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(): ResourcesLoader {
        return ResourcesLoader()
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.getAutofillId()
    }

    /**
     * Both arguments, null included, pass unchanged to DelegateLastClassLoader, which searches the
     * dex path before its parent loader.
     */
    @JvmStatic
    fun m(dexPath: String?, classLoader: ClassLoader?): DelegateLastClassLoader {
        return DelegateLastClassLoader(dexPath, classLoader)
    }

    @JvmStatic
    fun m(file: String?): FileSystemException {
        return FileSystemException(file)
    }

    /**
     * The head of the returned queue is the smallest element under the given comparator.
     */
    @JvmStatic
    fun <T> m(comparator: Comparator<T>): PriorityQueue<T> {
        return PriorityQueue(comparator)
    }

    /**
     * Returns at once, as do the other empty methods below.
     */
    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(appBarLayout: AppBarLayout, isCluster: Boolean) {
        appBarLayout.setKeyboardNavigationCluster(isCluster)
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure, flags: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags)
    }

    @JvmStatic
    fun `m$1`() {
    }

    /**
     * Forwards the virtual-structure autofill call rather than the plain one above.
     */
    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure, flags: Int) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags)
    }

    @JvmStatic
    fun `m$2`() {
    }

    @JvmStatic
    fun `m$3`() {
    }

    @JvmStatic
    fun `m$4`() {
    }
}
