/*
 * Turns raw access-log rows staged in ezproxy_log into lookup tables and link tables, using a
 * chain of jobs that normalizeEzproxyData runs in a fixed order. setup opens one Sql connection
 * that the later jobs share, so it must run first. phaseI fills the lookup tables and
 * ez_log_master. phaseII maps each staged row's ez_key to a master id and hangs per-attribute link
 * rows off it, and phaseIV links patrons to rank and organization. cleanup then empties the
 * staging data.
 */
import groovy.sql.Sql

jobs {

    job("normalizeEzproxyData") {
        // The order matters. phaseII reads ez_log_master, which phaseI builds. phaseIV reads
        // ez_master, which phaseII fills. cleanup truncates ez_master and ezproxy_log, which every
        // phase reads, so it has to run last.
        runJobs "setup", "phaseI", "phaseII", "phaseIII", "phaseIV", "cleanup"
    }

    job("setup") {
        loadProperties("metridoc", "ezproxy")
        // The repository values used here come from the properties loaded on the line above.
        services.put("repository", dataSource(user: repository.user, password: repository.password, driverClass: repository.driverClass, jdbcUrl: repository.jdbcUrl))
        // shared by the later jobs
        sql = new Sql(services.repository)
    }

    job("phaseI") {
        log.info("starting phase I normalization...")
        log.info("adding records to data_file table...")
        // Only this statement uses distinct. The other lookup fills pass every log row and rely on
        // insert ignore to skip any row that would break a unique key on the target table.
        sql.execute("insert ignore into data_file(data_file_name) select distinct source_file from ezproxy_log")

        log.info("adding records to ip_address table...")
        sql.execute("insert ignore into ip_address(ip_address) select patron_ip from ezproxy_log")

        log.info("adding records to city table...")
        sql.execute("insert ignore into city(city) select city from ezproxy_log")

        log.info("adding records to state table...")
        sql.execute("insert ignore into state(state) select state from ezproxy_log")

        log.info("adding records to country table...")
        sql.execute("insert ignore into country(country) select country from ezproxy_log")

        log.info("adding records to resource table...")
        // URLs and referrer URLs share one resource table, keyed by their md5 in mini_resource.
        // Later joins therefore compare a 32-character hex digest instead of the full URL.
        sql.execute("insert ignore into resource(resource, mini_resource) select url, md5(url) from ezproxy_log")
        sql.execute("insert ignore into resource(resource, mini_resource) select ref_url, md5(ref_url) from ezproxy_log")

        log.info("adding records to agent table...")
        sql.execute("insert ignore into agent(agent, mini_agent) select agent, md5(agent) from ezproxy_log")

        log.info("adding records to cookies table...")
        sql.execute("insert ignore into cookies(cookies, mini_cookies) select cookies, md5(cookies) from ezproxy_log")

        log.info("adding records to ezproxy_identifier table...")
        sql.execute("insert ignore into ezproxy_identifier(ezproxy_id) select ezproxy_id from ezproxy_log")

        log.info("adding records to ez_log_master table...")
        // These are inner joins, so a log row is dropped if its url, IP or source file has no
        // lookup row. The pair data_file_id and line_number is what phaseII uses to find the
        // staged row again.
        sql.execute("insert ignore into ez_log_master (data_file_id, line_number, ip_address_id, resource_id, proxy_time) select d.data_file_id, e.line_num, i.ip_address_id, r.resource_id, e.proxy_time from ezproxy_log e, resource r, ip_address i, data_file d where md5(e.url) = r.mini_resource and e.patron_ip = i.ip_address and e.source_file = d.data_file_name")

        log.info("completed phase I normalization.")
    }

    job("phaseII") {
        log.info("starting phase II normalization...")
        log.info("adding records to ez_master table...")

        // Each ez_log_master id is paired with its staged row's ez_key by matching the file name
        // and line number. Every later link statement reaches the log through ez_key.
        sql.execute("insert into ez_master select ez_log_master_id, ez_key from ez_log_master m, ezproxy_log e, data_file d where e.source_file = d.data_file_name and d.data_file_id = m.data_file_id and e.line_num = m.line_number")

        log.info("adding records to ez_http_master table...")
        sql.execute("insert ignore into ez_http_master(master_id, method, response_code, response_size) select m.master_id, e.http_method, e.response_code, response_size from ez_master m, ezproxy_log e where e.ez_key = m.ez_key")

        log.info("adding records to ez_city_master table...")
        sql.execute("insert ignore into ez_city_master(master_id, city_id) select m.master_id, c.city_id from ez_master m, city c, ezproxy_log e where e.city=c.city and e.ez_key=m.ez_key")

        log.info("adding records to ez_state_master table...")
        sql.execute("insert ignore into ez_state_master(master_id, state_id) select m.master_id, s.state_id from ez_master m, state s, ezproxy_log e where e.state=s.state and e.ez_key=m.ez_key")

        log.info("adding records to ez_country_master table...")
        sql.execute("insert ignore into ez_country_master(master_id, country_id) select m.master_id, c.country_id from ez_master m, country c, ezproxy_log e where e.country=c.country and e.ez_key=m.ez_key")

        log.info("adding records to ez_resource_master table...")
        // The length test skips short placeholder values. For example, a ref_url of "-" has length
        // 1, fails length > 2 and gets no reference link.
        sql.execute("insert ignore into ez_resource_reference_master(master_id, resource_id) select m.master_id, r.resource_id from ez_master m, resource r, ezproxy_log e where r.mini_resource = md5(e.ref_url) and e.ez_key = m.ez_key and length(e.ref_url) > 2")

        log.info("adding records to ez_agent_master table...")
        sql.execute("insert ignore into ez_agent_master(master_id, agent_id) select m.master_id, a.agent_id from ez_master m, agent a, ezproxy_log e where a.mini_agent = md5(e.agent) and e.ez_key = m.ez_key and length(e.agent) > 2")

        log.info("adding records to ez_cookies_master table...")
        sql.execute("insert ignore into ez_cookies_master(master_id, cookies_id) select m.master_id, c.cookies_id from ez_master m, cookies c, ezproxy_log e where c.mini_cookies = md5(e.cookies) and e.ez_key = m.ez_key and length(e.cookies) > 2")

        log.info("adding records to ezproxy_id_master table...")
        // This threshold is length > 1 rather than > 2, so only single-character ids are skipped.
        sql.execute("insert ignore into ezproxy_id_master(master_id, ezproxy_id) select m.master_id, p.ezproxy_identifier_id from ez_master m, ezproxy_identifier p, ezproxy_log e where p.ezproxy_id = e.ezproxy_id and e.ez_key = m.ez_key and length(e.ezproxy_id) > 1")
        log.info("completed phase II normalization.")
    }

    job("phaseIII") {
        // This phase only logs; it writes no data.
        log.info("starting phase III normalization...")
        log.info("completed phase III normalization.")
    }

    job("phaseIV") {
        log.info("starting phase IV normalization...")
        log.info("adding records to ez_rank_master table...")
        // Log rows whose patron_id has no patron_rank row get no rank link.
        sql.execute("insert ignore into ez_rank_master(master_id, rank_id) select m.master_id, r.rank_id from ez_master m, patron_rank r, ezproxy_log e where r.patron_id = e.patron_id and e.ez_key = m.ez_key")

       log.info("adding records to ez_org_master table...")
       // Organization is reached through patron_rank.org matched against organization.org_code.
       // Note the column order here is org_id first, then master_id.
       sql.execute("insert ignore into ez_org_master(org_id, master_id) select o.org_id, m.master_id from ez_master m, patron_rank p, ezproxy_log e, organization o where o.org_code = p.org and p.patron_id = e.patron_id and e.ez_key = m.ez_key")

        log.info("completed phase IV normalization.")
    }

    job("cleanup") {
        log.info "starting cleanup phase..."
        log.info "truncating ez_master table..."
        // Only ez_master and ezproxy_log are emptied. The lookup tables and ez_log_master keep
        // their rows, so a rerun without new staged data inserts nothing.
        sql.execute("truncate table ez_master")
        log.info "truncating ezproxy_log table..."
        sql.execute("truncate table ezproxy_log")
        log.info "completed cleanup."
    }

}
