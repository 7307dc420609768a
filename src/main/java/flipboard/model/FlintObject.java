package flipboard.model;

import java.util.List;

/** The answer of the Flint ad server: the ads to place (empty when there is none). */
public class FlintObject extends FlapObjectResult<Object> {
    public List<Ad> ads;
}
