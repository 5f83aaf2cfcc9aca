package app.storage;

import android.content.Context;

/**
 * Asks contextProvider for a Context on every get call. create and the constructor give equal
 * instances.
 */
public final class ContextStringFactory implements r2.b_2<String> {
  private final f8.a_2<Context> contextProvider;

  public ContextStringFactory(f8.a_2<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public String get() {
    return provideString(contextProvider.get());
  }

  public static ContextStringFactory create(f8.a_2<Context> contextProvider) {
    return new ContextStringFactory(contextProvider);
  }

  public static String provideString(Context context) {
    return r2.d_2.c(StorageModule.provideName(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
