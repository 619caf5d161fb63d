package nl.sybelix.common.api.models;

/**
 * The user's current training plan. Schema is null, or has no Naam, when no plan is followed;
 * SchemaUserId identifies the user's enrolment for deleting it.
 */
public class SchemaDetailsModel extends GenericModel {
    public SchemaModel.SchemaSamenvatting Schema;
    public int SchemaUserId;
}
