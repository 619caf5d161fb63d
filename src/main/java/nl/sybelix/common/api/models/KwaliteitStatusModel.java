package nl.sybelix.common.api.models;

/**
 * Answer of its API call. Nothing in the app reads more than the IsOk and Message it shares with
 * every GenericModel answer.
 */
public class KwaliteitStatusModel extends GenericModel {
}
