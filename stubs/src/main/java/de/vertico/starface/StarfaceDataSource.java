// Stand-in for the STARFACE host: the PBX database, on PostgreSQL. The system properties
// starface.db.url, starface.db.user and starface.db.password point it at another database.
package de.vertico.starface;

import org.postgresql.ds.PGSimpleDataSource;

public class StarfaceDataSource extends PGSimpleDataSource {

    public StarfaceDataSource() {
        setURL(System.getProperty("starface.db.url", "jdbc:postgresql://localhost:5432/starface"));
        setUser(System.getProperty("starface.db.user", "starface"));
        setPassword(System.getProperty("starface.db.password", "starface"));
    }
}
