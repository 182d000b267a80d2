-- Stand-in for the STARFACE host: the part of the PBX database that this module uses.
CREATE TABLE IF NOT EXISTS iptablesrule (
    iptableschainid integer NOT NULL,
    startportnumber integer NOT NULL,
    endportnumber integer NOT NULL,
    target varchar(32) NOT NULL,
    clientip varchar(64) NOT NULL,
    protocoltype varchar(8) NOT NULL
);
