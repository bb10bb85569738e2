/*
 * Plain holder for one book, built with the no-argument constructor and filled through setters.
 * Every field starts null, and the accessors store and return the given strings with no checks.
 * Even the due date and the numbers are kept as text, so any parsing is left to the code that
 * reads them.
 */
package cyvodor.webschool.Pojo;

/**
 * One book of the library catalogue, offered for a book request.
 */
public class Book_pojo {
    private String id;
    private String author;
    private String isbn;
    private String duedate;
    private String bookname;
    private String booknmb;

    public Book_pojo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getDuedate() {
        return duedate;
    }

    public void setDuedate(String duedate) {
        this.duedate = duedate;
    }

    public String getBookname() {
        return bookname;
    }

    public void setBookname(String bookname) {
        this.bookname = bookname;
    }

    public String getBooknmb() {
        return booknmb;
    }

    public void setBooknmb(String booknmb) {
        this.booknmb = booknmb;
    }
}
