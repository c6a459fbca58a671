/*
 * Supplies game-specific values to the shared base class: a Base64-encoded public key and the
 * product identifier that unlocks the game.
 */
package com.solvira.game.childrencards.pl;

import cz.dorvaria.game.GameSpecificSetupBase;

public class GameSpecificSetup extends GameSpecificSetupBase {

	@Override
	public String getBase64EncodedPublicKey() {
		// The key is built from three literals, and replace applies only to the middle literal
		// before the concatenation, so any edit to a piece changes the whole key.
		return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAk3mM8PF2kGNBIfApyNvG1V6MFGwBfKToXlbgAMa4ZYuEGUho5ZB02Wapc+g7y3vISD1YWBf/9W0u+O1G57aVMJxDRnGEtS82EsrZDtwxNySU3r72VFsQbrrmIzelGVkZBBvM0jOKQt/OjIyVkBJdFp0jczsqOPc8gGPMoaw3a0O2"
				+"P9Yofje11FSn7PSsecgBwuVmamatiKP4lFb6F6g8U1zhdfN"
				.replace("mamati", "Bk7tDdxUO8TvClCmnl5egl0J97rOd8zOJu7")
				+"EbTt0SS0nQaM94KypnJ/B+raJA6DKaJsQ+IagqvONvE4Mq/L1RFLucloDvWeHIeqCDBH6Uul1+ifrwzpyQ/7g/mgfs8PpQIDAQAB";
	}

	/**
	 * Return product name used to unlock the game.
	 * @return product name
	 */
	@Override
	public String getGameUnlockProductName() {
		return "game_unlock";
	}

}
