/*
 * Reply body of AddClientRequest, which JsonUtils reads into success.
 */
package com.weldaza.fma.model;

public class AddOrUpdateClientResponse {
    private boolean success;

    public boolean isSuccess() { return success; }
}
