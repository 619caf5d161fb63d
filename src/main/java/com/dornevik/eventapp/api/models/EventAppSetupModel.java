package com.dornevik.eventapp.api.models;

import nl.sybelix.common.api.models.GenericModel;

/**
 * Answer of event/AppSetup/{id}. Nothing calls it and no caller reads a field beyond the generic ones.
 */
public class EventAppSetupModel extends GenericModel {
}
