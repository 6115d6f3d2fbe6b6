/*
 * JPA entity mapped to the dodavatel table: a non-null Integer id as key and an int provozovna
 * column, with the public no-argument constructor the persistence provider needs.
 */
package cz.telroto.galrirex.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * tabulka dodavatelu (jidelna); provozovna 1 oznacuje provozovnu jidelny
 */
@Entity
@Table(name = "dodavatel")
public class Dodavatel implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @Column(name = "id", nullable = false)
    private Integer id;
    @Column(name = "provozovna")
    private int provozovna;

    public Dodavatel() {
    }
}
