/*
 * Shows a fixed terms-of-use text in a resizable dialog, either for reading only or for consent.
 * The constructor takes the mode and fills the dialog pane with a button set, an optional prompt
 * header, and a wrapping text area built by createTextArea inside a BorderPane. showAndAsk then
 * displays the dialog, blocks until it closes and reduces the pressed button to a boolean. Only a
 * Yes press counts as consent; No, Close, or closing without a result all yield false.
 */
package jalvazo.app.autopilot.ui.settingdialog;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

/**
 * The dialog's result type is the ButtonType that closed it, which showAndAsk turns into a yes/no
 * answer.
 */
public final class NLFXAutopilotTermsDialog extends Dialog<ButtonType> {

    /**
     * Preferred size of the text area in layout units; the dialog is resizable, so the user can
     * enlarge it beyond this starting size.
     */
    private static final double TEXT_AREA_WIDTH = 600.0;
    private static final double TEXT_AREA_HEIGHT = 450.0;
    /**
     * Same margin on all four sides between the text area and the edge of its BorderPane.
     */
    private static final double TEXT_AREA_INSET = 2.0;

    /**
     * asking selects the mode: true gives Yes/No buttons and a prompt header, false gives only a
     * Close button and no header.
     */
    public NLFXAutopilotTermsDialog(boolean asking) {
        super();

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);

        // Both helpers run before the dialog is first shown, so their settings are in place when
        // it opens.
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(true);
        this.setTitle("Terms of Use for Autopilot");

        // Removes any buttons already on the pane so that exactly one of the two button sets is
        // present.
        dialogPane.getButtonTypes().clear();
        if (asking) {
            dialogPane.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
        } else {
            dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);
        }

        if (asking) {
            // The prompt's language follows Environments.isJapanese(); in read-only mode the
            // header stays unset whatever the language.
            if (Environments.isJapanese()) {
                dialogPane.setHeaderText("下記の利用規約に同意して下さい。");
            } else {
                dialogPane.setHeaderText("Please agree to the terms of use below.");
            }
        }

        Node node = this.createTextArea();
        if (node == null) {
            throw new RuntimeException("cannot create TextArea.");
        }
        // The margin is a layout constraint stored on the node, and the BorderPane reads it when
        // it lays out its center child.
        BorderPane.setMargin(node, new Insets(TEXT_AREA_INSET));

        BorderPane pane = new BorderPane();
        pane.setCenter(node);

        dialogPane.setContent(pane);
    }

    /**
     * Blocks until the dialog closes, then returns true only when YES was pressed. With asking
     * false the only button is CLOSE, so the result is always false in that mode.
     */
    public boolean showAndAsk() {
        Optional<ButtonType> optButtonType = this.showAndWait();
        // An empty result means the dialog closed without a button result, and that is treated as
        // refusal.
        if (optButtonType == null || optButtonType.isEmpty()) {
            return false;
        }

        if (optButtonType.get() == ButtonType.YES) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new text area holding the fixed terms text, so each dialog gets its own instance.
     * Wrapping is on, so long paragraphs fold at the area's width instead of needing horizontal
     * scrolling.
     */
    private TextArea createTextArea() {
        TextArea textArea = new TextArea();
        textArea.setPrefWidth(TEXT_AREA_WIDTH);
        textArea.setPrefHeight(TEXT_AREA_HEIGHT);
        textArea.setWrapText(true);

        // The text block is in Japanese whatever Environments.isJapanese() returns, so the English
        // header appears above Japanese terms. A text block strips the shared leading indentation,
        // so the headings start at the left edge and the nested items keep their extra two-space
        // indent.
        String text = """
                Advance/NanoLabo Autopilot 利用規約
                --------------------------------------------

                エグザンプル合同会社（以降「当社」と呼びます）の提供するAdvance/NanoLabo Autopilot（以降「本サービス」と呼びます）の利用者は、本規約を遵守するものとします。

                1. サービス内容
                *  利用者は、Advance/NanoLaboの画面上から本サービスを利用することができます。
                *  テキストまたは音声入力による指示（以降「命令」と呼びます）を入力すると、Advance/NanoLaboの機能の実行手順（以降「実行内容」と呼びます）が表示され、それを実行させることができます。
                *  1日当たりの使用回数に上限を設定します。命令ごとに使用回数が消費され、使用回数が1日当たりの上限に達すると当日中はサービスを利用できなくなります。
                *  本サービスは、当社とAdvance/NanoLaboの利用契約を締結している場合にのみ利用を許諾します。本サービスを利用可能な者は、当該の利用契約でAdvance/NanoLaboを使用可能な者に準じます。

                2. 反社会的勢力ではないことの表明・確約
                *  利用者は、以下の内容について表明・確約するものとします。
                  -  私は、暴力団、暴力団員、暴力団準構成員、暴力団関係者、総会屋、社会運動標榜ゴロ、政治活動標榜ゴロ、特殊知能暴力集団等など暴力、威力、脅迫的言辞や詐欺的手法を用いて不当な要求を行い、経済的利益を追求する団体もしくはその構成員又は個人（以下、まとめて「反社会的勢力」という）のいずれでもなく、また、反社会的勢力が経営に実質的に関与している団体に属するものではないことを表明し、かつ将来にわたっても該当しないことを確約します。

                3. 禁止事項・利用停止
                *  利用者は、本サービス上で直接、または本サービスを使用して間接的に以下の行為を行ってはいけません。
                  -  当社が意図した手段（本サービスを利用するためのAdvance/NanoLabo内の機能）以外の手段で本サービスを利用したり、本サービスを提供するためのサーバー上のリソースにアクセスしたりする行為
                  -  本サービスを使い、または第三者に使わせることで直接的に利益を得る行為
                  -  有償・無償を問わず、当社と利用契約を締結していない第三者に本サービスを使わせる行為
                  -  本サービスの中断や不具合その他の障害が人の死亡、重大な人身傷害や物損、環境の破壊に繋がる可能性のある用途での使用
                  -  本サービスの運用・提供に支障を及ぼす行為
                  -  当社や第三者の著作権、商標権その他の知的財産権を侵害する行為
                  -  法令に反する行為
                  -  犯罪行為やそれに繋がるおそれのある行為
                  -  当社や第三者に損害や不利益を与える行為
                  -  その他、当社が不適切と判断する行為
                *  当社は、利用者が前項の行為を行った、または本規約を履行していないと判断したときは、事前に通告を行い、本サービスの提供を停止する権利を有します。ただし、緊急性がある、または行為が重大であると当社が判断した場合には、通告なしに停止を行うことがあります。

                4. 免責事項
                *  天災、疫病の蔓延、戦争、労働争議、政府による規制、悪意の第三者による行為、その他当社に責任のない事由により当社が本サービスを提供できなくなった場合でも、利用者に対して当社は補償を行わず、また利用者に生じた損害について当社は一切の責任を負いません。
                *  メンテナンスや障害により一時的に本サービスが利用できなくなった場合でも、利用者に対して当社は補償を行わず、また利用者に生じた損害について当社は一切の責任を負いません。
                *  当社は、本サービスおよび本サービスを使用して利用者が得た情報の完全性、正確性、信頼性、特定の目的への適合性、エラーの不存在に関して、保証を一切行いません。
                *  利用者が本サービスの使用によって第三者に損害や不利益を与えた場合、利用者が一切の責任を負うものとします。当該の損害等に起因して当社が第三者から損害賠償その他の請求を受けた場合、利用者は当社を防御し、当社に生じた損害（弁護士費用を含む）を補償するものとします。
                *  当社は、その責任に帰す事由により、本規約の履行に関して利用者に現実に生じた通常かつ直接の損害についてのみ責任を負います。請求原因によらず、本サービスに関して当社の負担する累計総責任額は、Advance/NanoLaboの利用に係り利用者から当社に過去1年間に実際に支払われた金額を上限とします。

                5. 知的財産権・機密保持・プライバシー
                *  利用者が本サービス上で入力した命令は、以下の目的で使用します。
                  1.  その命令の実行のために使用
                  2.  利用者の同意を得た上で、当社のサービス・製品開発のために使用
                   言語モデルの学習等のその他の目的には、2.の同意の有無によらず使用しません。
                *  利用者は、Advance/NanoLaboの画面上での選択をもって同意の有無を示すものとします。
                *  同意が無い場合でも本サービスは利用できます。
                *  利用者は、Advance/NanoLabo内の設定により同意の有無をいつでも変更することができます。既に入力した命令に対する同意の有無は、後から設定を変更しても遡って適用されません。
                *  同意の無い場合、命令は保存されず、またその実行内容は、Advance/NanoLaboがローカルに保存する実行履歴を除き、保存されません。
                *  当社は、サービスの外形的な利用状況を収集し、使用回数の管理やサービスの円滑な運用・提供のために利用します。
                *  実行内容に対する知的財産権その他の権利の行使にあたっては、生成系AIの出力の法的な扱いが確立していない状況に鑑み、当社と利用者の双方が協議し、合意した上で行うものとします。

                6. 規約・サービスの変更・廃止
                *  当社は、事前に当社のウェブサイトに掲載することにより、十分な周知期間ののち、本規約の内容を変更できるものとします。周知期間内に利用者から当社に対し本サービスの利用をやめる意思が通知されない場合、利用者は変更を承諾したものとみなします。
                *  前項の規定によらず、既存の利用者に対し実質的に影響がないと当社が判断する本規約の変更については、前項の周知期間を置かず、ただちに行うことができるものとします。
                *  当社は、事前に利用者に通知を行い、十分な期間ののち、本サービスの内容を変更できるものとします。期間内に利用者から当社に対し本サービスの利用をやめる意思が通知されない場合、利用者は変更を承諾したものとみなします。
                *  当社は、事前に利用者に通知を行い、十分な期間ののち、本サービスの一部または全部を廃止できるものとします。

                7. 規約の効力・契約上の地位
                *  本規約の一部の規定に効力がないことが判明した場合でも、残りの規定の効力は失われません。
                *  本規約は、利用者と当社の間の本サービス利用に関する合意内容をすべて含むもの（完全合意条項）ではありません。利用者と当社の間に契約その他の合意がある場合、その効力は失われません。
                *  本規約は日本語で作成されます。当社は情報提供を目的として本規約を他の言語に翻訳し提供する場合がありますが、日本語で作成された本規約が優先されます。
                *  利用者は、当社の承諾がない限り、本規約に基づく利用者の地位、権利または義務について、これを第三者に譲渡し、または担保に供することができません。
                *  当社は、組織再編・事業譲渡その他の事由により、本サービスに係る事業および本規約上の地位の全部または一部を第三者に移転させることができ、利用者はそれを予め承諾するものとします。

                8. 準拠法・管轄
                *  本規約は日本法に準拠します。
                *  本規約に関する訴訟については、東京地方裁判所を第一審の専属的合意管轄裁判所とします。

                9. 適用開始
                *  本規約は2024年7月1日から適用されます。

                以上
                """;
        // The text is set once here, and nothing in this class changes it later.
        textArea.setText(text);

        return textArea;
    }
}
