/*
 * Starts the Spring Boot application, which scans for components from this package downward.
 */
package self.research.ontology.swrl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SwrlServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(SwrlServiceApplication.class, args);
    }
}
