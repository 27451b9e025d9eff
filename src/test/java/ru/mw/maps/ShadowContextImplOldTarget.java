package ru.mw.maps;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Applies Android's rule to an implicit service intent: refused only from a targetSdkVersion of 21
 * or more, where Robolectric refuses it always.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowContextImplOldTarget extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
				>= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
