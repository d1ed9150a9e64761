/*
 * Callback contract through which an asynchronous Parse query reports success or failure with an
 * untyped result object.
 */
package app.obrirel.interfaces;

public interface IParseQueryResult {
    public void onParseQuerySuccess(Object obj);

    public void onParseQueryFail(Object obj);
}
