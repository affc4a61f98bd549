// Stand-in for the native engine: records what xtSystem's native methods receive.
package engine;

import io.bravaria.xtSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only records each call through Engine.record; the engine's text handling never runs.
 */
@Implements(xtSystem.class)
public class ShadowXtSystem
{
	@Implementation public static void xtTextInputUpdateIsFocused(boolean isFocused) { Engine.record("xtTextInputUpdateIsFocused", isFocused); }
	@Implementation public static void xtTextInputUpdateText(String text) { Engine.record("xtTextInputUpdateText", text); }
	@Implementation public static void xtTextInputUpdateHeight(float textInputHeight) { Engine.record("xtTextInputUpdateHeight", textInputHeight); }
	@Implementation public static void xtTextInputOver(int keyCode) { Engine.record("xtTextInputOver", keyCode); }
}
