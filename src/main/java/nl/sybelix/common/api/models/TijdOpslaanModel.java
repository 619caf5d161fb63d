package nl.sybelix.common.api.models;

/**
 * Answer to saving or updating an activity (TijdOpslaan, ActivityUpdate).
 */
public class TijdOpslaanModel extends GenericModel {
}
