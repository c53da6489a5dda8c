-- In production the ERP's database holds these tables. This file creates them, with just the
-- columns that MGEConvert uses, in a stand-in database (MariaDB here).
create table tsiusu (
	codusu integer,
	nomeusu varchar(40),
	dtlimacesso date
);

create table tsiper (
	codgrupo integer,
	codusu integer,
	permissao varchar(100),
	tipoacesso integer
);

create table trdpco (
	nucontrole integer,
	nome varchar(40),
	valor varchar(100)
);

create table tddper (
	idacesso varchar(30) not null,
	codusu integer not null,
	codgrupo integer not null,
	acesso varchar(10),
	primary key (idacesso, codusu, codgrupo)
);
