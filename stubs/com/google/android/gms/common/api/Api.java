// Stand-in for play-services-base's Api: the token naming an API that a GoogleApiClient is built
// with (LocationServices.API). It carries only its name, for a reader in a debugger.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    /** Made by the stand-ins that offer an API (LocationServices). */
    public Api(String name) {
        this.name = name;
    }
}
