/*
 * Declares an ApiService implementation that adds no members of its own.
 */
package app.account.api;

import app.account.ApiService;

public class ApiImpl implements ApiService {

}
