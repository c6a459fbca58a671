/*
 * Supplies default per-game setup, the "game_unlock" product name and the DEMO regime, which
 * subclasses may override. Each subclass must supply a public key.
 */
package cz.dorvaria.game;

public abstract class GameSpecificSetupBase {

	protected enum GameRegime {
		DEMO ,
		FULL	,
		FORBIDDEN
	}

    public static final String DEFAULT_PRODUCT_UNLOCK = "game_unlock";
    
    public String getGameUnlockProductName() { return DEFAULT_PRODUCT_UNLOCK; }

    public GameRegime getGameRegime() { return GameRegime.DEMO; }
	
	public abstract String getBase64EncodedPublicKey();
}
