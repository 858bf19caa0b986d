import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/** Configures Log4J from the properties file named by its argument and logs a few events. */
public class Example {
    public static void main(String[] args) {
        PropertyConfigurator.configure(args[0]);
        Logger logger = Logger.getLogger(Example.class);
        logger.debug("starting");
        logger.info("processing order 42");
        logger.warn("disk 91% full");
        logger.error("order 42 failed", new IllegalStateException("no stock\nfor item 7"));
        logger.fatal("shutting down");
    }
}
