package metridoc.camel

import liquibase.Liquibase
import liquibase.database.DatabaseFactory
import liquibase.database.jvm.JdbcConnection
import liquibase.resource.ClassLoaderResourceAccessor
import org.apache.camel.Endpoint
import org.apache.camel.Processor
import org.apache.camel.support.DefaultComponent
import org.apache.camel.support.ProcessorEndpoint

import javax.sql.DataSource

/**
 * Camel component liquibase: a message sent to liquibase:<changelog>?dataSource=<name> runs a
 * Liquibase update of the classpath changelog <changelog>.sql, a formatted SQL changelog, on the
 * data source of that name in the registry.
 */
class LiquibaseComponent extends DefaultComponent {
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) {
        String name = getAndRemoveParameter(parameters, "dataSource", String)
        DataSource dataSource = camelContext.registry.lookupByNameAndType(name, DataSource)
        new ProcessorEndpoint(uri, this, { exchange ->
            dataSource.connection.withCloseable { connection ->
                def database = DatabaseFactory.instance.findCorrectDatabaseImplementation(new JdbcConnection(connection))
                new Liquibase("${remaining}.sql", new ClassLoaderResourceAccessor(), database).update("")
            }
        } as Processor)
    }
}
