/*
 * Groups fixed string constants, two access-key pairs and a bucket name, as public static fields
 * that other classes read directly, with no logic or state.
 */
package com.calderel.securedvault.utils;

public class KeyConstants {
    public static final String MY_ACCESS_ID = "MIOItmVzTx5tIUj97uHv8RlscPr+doIYcPq5CzX9dmo=";
    public static final String MY_SECRET = "JrEZdVcxwX0kdsOcE+6ypFlpHmpB3JvcIytxZoqBTvkX3UoMn5IKd0SmCtat8ODN";

    public static final String MY_ACCESS_ID_APACHE = "2gqGMK+5ScxKxed7wOkGTQ==";
    public static final String MY_SECRET_APACHE = "2yPwscJQurjInBuIe4/vsN==";

    public static final String BUCKET_NAME = "example-photo-bucket";
}
