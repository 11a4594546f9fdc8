package app.account;

/**
 * Marks the account API implementations.
 */
public interface ApiService {
}
