/*
 * A weak reference that compares and hashes by its referent while the referent is alive. Two
 * distinct wrappers of equal objects can then match as the same key.
 */
package com.brilaro.PhotoMemes.engine;

import java.lang.ref.WeakReference;

public class EqualityWeakReference<T> extends WeakReference<T> {
	public EqualityWeakReference(T referent) {
		super(referent);
	}

	@Override
	public boolean equals(Object that) {
		// super.equals is identity, so a wrapper whose referent has been cleared equals only
		// itself.
		boolean result = super.equals(that);

		// references are also equal when their referents are equal
		if (!result && that instanceof EqualityWeakReference<?>) {
			T contextThis = this.get();
			if (contextThis != null) {
				result = contextThis.equals(((EqualityWeakReference)that).get());
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// After the referent is cleared, the hash falls back to the identity hash, so the value
		// changes at that point.
		T contextThis = this.get();
		if (contextThis != null) {
			return contextThis.hashCode();
		}
		return super.hashCode();
	}
}
