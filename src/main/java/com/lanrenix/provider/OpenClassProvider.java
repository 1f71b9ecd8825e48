/*
 * Declares a provider type that adds nothing to the base provider class it extends.
 */
package com.lanrenix.provider;

import com.dratetia.api.provider.PearsonAPIProvider;

public class OpenClassProvider extends PearsonAPIProvider {
}
