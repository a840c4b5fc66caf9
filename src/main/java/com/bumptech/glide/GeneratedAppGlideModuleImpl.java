/*
 * Forwards Glide's setup calls to one DefaultGlideModule. Glide loads this class by its fixed name
 * in this package, calling the Context constructor. Options, component registration and manifest
 * parsing all come from the app module.
 */
package com.bumptech.glide;

import android.content.Context;
import java.util.Collections;
import java.util.Set;
import tech.telbebex.livechat.app.common.DefaultGlideModule;

/** What Glide's annotation processor writes for the app's @GlideModule (it cannot see Kotlin sources here). */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final DefaultGlideModule appGlideModule = new DefaultGlideModule();

  public GeneratedAppGlideModuleImpl(Context context) {}

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // No library modules are excluded.
    return Collections.emptySet();
  }
}
