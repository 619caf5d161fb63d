package nl.sybelix.common.api.models;

/**
 * The plain answer of calls that only report success: IsOk, and a Message the server may send
 * with it (usually the reason when IsOk is false).
 */
public class GenericModel {
    public boolean IsOk;
    public String Message;

    public GenericModel() {
    }

    @Override
    public String toString() {
        return "GenericModel{IsOk=" + IsOk + ", Message=" + Message + "}";
    }
}
