package io.elrorio.react

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * React Native package registration
 */
class SolbeZoPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    // Any name other than "ElroRioModule" yields null, so it must match the key registered
    // below.
    return when (name) {
      ElroRioModule.NAME -> ElroRioModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    val map = HashMap<String, ReactModuleInfo>()
    // The final true flag registers this module as a TurboModule.
    map[ElroRioModule.NAME] = ReactModuleInfo(
      ElroRioModule.NAME,
      "ElroRioModule",
      false,
      false,
      false,
      true
    )
    map
  }
}
