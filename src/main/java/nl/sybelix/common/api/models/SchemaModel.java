package nl.sybelix.common.api.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The training plans on offer for a type and distance, ordered by Niveau.
 */
public class SchemaModel extends GenericModel {
    public List<SchemaSamenvatting> Schemas = new ArrayList<SchemaSamenvatting>();

    public static class SchemaSamenvatting {
        public int Id;
        public String Naam;
        public int Niveau;
        public String NiveauForDisplay;
        public String AfstandForDisplay;
        public Integer AfstandInM;
        public int AmountOfWeeks;
        public int AmountOfWorkouts;
        public String Omschrijving;
        public String ImageUrl;
    }
}
