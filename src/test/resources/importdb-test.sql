create table total.before_error (id integer);
insert into total.missing values (1);
create table total.after_error (id integer);
create table total.skipped (id integer);
