package com.google.android.gms.common.modules;

/** Token accepted by the {@link ModuleInstallRequest} constructor. */
public final class ModuleRequestToken  {
}
