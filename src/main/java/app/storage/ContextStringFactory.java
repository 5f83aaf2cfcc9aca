/*
 * Dagger-style factory that produces a String by taking a Context from the injected provider and
 * passing it to StorageModule.provideName.
 */
package app.storage;

import android.content.Context;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextStringFactory implements Factory<String> {
  private final Provider<Context> contextProvider;

  public ContextStringFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return provideString(contextProvider.get());
  }

  public static ContextStringFactory create(Provider<Context> contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  public static String provideString(Context context) {
    // Preconditions.checkNotNull throws with the given message if provideName returns null, so get
    // never returns null.
    return Preconditions.checkNotNull(StorageModule.provideName(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
