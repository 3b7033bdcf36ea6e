// Stand-in for the Vault API: only what SimpleEconommy implements.
package net.milkbowl.vault.economy;

/** Outcome of a withdrawal or deposit. */
public class EconomyResponse {

    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    /** The amount the call was about. */
    public final double amount;
    /** The balance after the call. */
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
