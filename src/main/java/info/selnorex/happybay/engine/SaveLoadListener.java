package info.selnorex.happybay.engine;

/**
 * The app's side of the emulator engine: the engine calls it when the player asks to save or load
 * a state. GameActivity implements it; GameEngineUtil looks up the engine's setter with this type.
 */
public interface SaveLoadListener {

	void onLoad();

	void onSave();
}
